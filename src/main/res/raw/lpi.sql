CREATE TABLE questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, qnr INTEGER NOT NULL, question TEXT NOT NULL);
CREATE TABLE mcanswers (_id INTEGER PRIMARY KEY AUTOINCREMENT, qid INTEGER NOT NULL, answer TEXT NOT NULL, correct INTEGER NOT NULL);
INSERT INTO questions (qnr, question) VALUES
	(1, 'Which command prints the name of the current working directory?'),
	(2, 'Which of the following commands can display the contents of a text file?'),
	(3, 'The command ''rm -r dir'' removes the directory dir together with everything below it.'),
	(4, 'Which file lists the file systems that are mounted at boot time?'),
	(5, 'Which of the following show the kernel modules that are currently loaded?'),
	(6, 'Which signal does the command ''kill PID'' send when no signal is given?'),
	(7, 'A hard link can point to a file on another file system.'),
	(8, 'Which of the following are package management tools of Debian-based distributions?'),
	(9, 'Which command changes the scheduling priority of a process that is already running?'),
	(10, 'Which permissions does ''chmod 754 file'' give to the owning group of file?'),
	(11, 'Which of the following commands can read their input from a pipe?'),
	(12, 'Which file does grub-mkconfig usually write the GRUB 2 configuration to?');
INSERT INTO mcanswers (qid, answer, correct) VALUES
	(1, 'pwd', 1), (1, 'cd', 0), (1, 'ls -d', 0), (1, 'whoami', 0),
	(2, 'cat', 1), (2, 'less', 1), (2, 'more', 1), (2, 'mkdir', 0),
	(3, 'True', 1), (3, 'False', 0),
	(4, '/etc/fstab', 1), (4, '/etc/mtab', 0), (4, '/etc/inittab', 0), (4, '/boot/fs.conf', 0),
	(5, 'lsmod', 1), (5, 'cat /proc/modules', 1), (5, 'insmod', 0), (5, 'depmod', 0),
	(6, 'SIGTERM (15)', 1), (6, 'SIGKILL (9)', 0), (6, 'SIGHUP (1)', 0), (6, 'SIGINT (2)', 0),
	(7, 'True', 0), (7, 'False', 1),
	(8, 'dpkg', 1), (8, 'apt-get', 1), (8, 'yum', 0), (8, 'zypper', 0),
	(9, 'renice', 1), (9, 'nice', 0), (9, 'nohup', 0), (9, 'jobs', 0),
	(10, 'read and execute', 1), (10, 'read only', 0), (10, 'read and write', 0), (10, 'read, write and execute', 0),
	(11, 'grep', 1), (11, 'sort', 1), (11, 'wc', 1), (11, 'cd', 0),
	(12, '/boot/grub/grub.cfg', 1), (12, '/etc/grub.conf', 0), (12, '/boot/grub/menu.lst', 0), (12, '/etc/lilo.conf', 0);
